/*
 * Offers one action from the no-connection screen, which rechecks connectivity on each tap.
 */
package ru.alrelia.activity;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.util.ModelDelegate;

public class NoConnectionEnterActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_connection_layout);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.enter_offline})
    public void enterClick() {
        // Back online, the user goes to the entry screen with the animation marked as shown. Still
        // offline, the user goes to the main screen, tagged as coming from here. This screen then
        // fades out and finishes.
        if (isOnline()) {
            ModelDelegate.setAnimationShown(true);
            startActivity(new Intent(NoConnectionEnterActivity.this, EnterActivity.class));
        } else {
            Intent intent = new Intent(NoConnectionEnterActivity.this, MainActivity.class);
            intent.putExtra("from_activity", "from_connection_activity");
            startActivity(intent);
        }

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }
}
