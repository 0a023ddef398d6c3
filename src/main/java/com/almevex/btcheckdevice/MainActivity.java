package com.almevex.btcheckdevice;

import android.support.v7.app.AppCompatActivity;

/**
 * The module's test screen.
 */
public class MainActivity extends AppCompatActivity {
}
