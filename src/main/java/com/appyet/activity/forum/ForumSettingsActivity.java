package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** Forum settings: no screen opens it yet (the account screen makes no settings row). */
public class ForumSettingsActivity extends AppCompatActivity {
}
