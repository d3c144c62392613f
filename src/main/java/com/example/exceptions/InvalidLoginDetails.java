package com.example.exceptions;

public  class InvalidLoginDetails extends Exception
{
    //Constructor that accepts a message
    public InvalidLoginDetails(String message)
    {
        super(message);
    }
}
