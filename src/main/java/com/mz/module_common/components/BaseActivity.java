package com.mz.module_common.components;

import android.support.v7.app.AppCompatActivity;

/**
 * 公共基类
 */
public class BaseActivity extends AppCompatActivity {
}
