package com.rendario.naki.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/**
 * The launcher. It has no screen: it starts MapsActivity with the device's language, "ces" on a
 * Czech device and "eng" otherwise, and closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MapsActivity.class);
        // Only the language is compared, so Czech in any region gives "ces"; every other language,
        // Slovak included, gives "eng".
        intent.putExtra("language", "cs".equals(Locale.getDefault().getLanguage()) ? "ces" : "eng");
        startActivity(intent);
        finish();
    }
}
