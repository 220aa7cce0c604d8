// Stand-in for the emulator that plays the extracted game: an emulator is not rebuilt. It shows
// the path of the game file it was started with.
package org.garranix.garranix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GarranixActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView gamePath = new TextView(this);
        gamePath.setText(getIntent().getData().getPath());
        setContentView(gamePath);
    }
}
