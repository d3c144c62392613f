package com.example.hello;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // keeps the database and the sync to the server running
        startService(new Intent(this, VanamManamService.class));

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
