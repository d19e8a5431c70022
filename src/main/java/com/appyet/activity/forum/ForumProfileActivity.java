package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** A forum screen that this app declares and opens with its title only. */
public class ForumProfileActivity extends AppCompatActivity {
}
