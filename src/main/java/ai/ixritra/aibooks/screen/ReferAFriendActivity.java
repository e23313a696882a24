/*
 * Shows the refer-a-friend layout and nothing else; no listeners or data are set up here.
 */
package ai.ixritra.aibooks.screen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.maxphoto.R;

/** Refer a friend: an empty screen. */
public class ReferAFriendActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_a_friend);
    }
}
