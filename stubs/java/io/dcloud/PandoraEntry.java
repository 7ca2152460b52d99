/*
 * Stand-in for the uni-app runtime's entry activity, which is not served by any registry.
 * The runtime would load its JS pages here; this plain screen only shows that it was reached.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("uni-app runtime");
        setContentView(view);
    }
}
