package com.example.validators;

/*
* <I> - Input type, <O> - Output type
*/
public interface Validator<I, O> {
    O validate(I data) throws Exception;
}
