/*
 * Entry point for a video post. createIntent records the circle id under KEY_TOPIC_ID when a
 * circle is given, and onCreate sets immersive to false before the base class's onCreate runs. The
 * temp file names are built by appending fixed suffixes to the configured temp path.
 */
package com.miveto.momo.ui.circles.newfeed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.core.CoreConfig;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;

public class CreateVideoActivity extends BaseActivity {


    private static final String KEY_TOPIC_ID = "key_topic_id";
    private String topicId = "";

    private ImageView img_record;
    private ImageView img_beauty;
    private View img_cancel;
    private View img_done;

    private boolean isRecording = false;

    private final int MODE_PIC = 1;
    private final int MODE_VIDEO = 2;
    private int mode = MODE_PIC;

    private String tempPath = CoreConfig.getInstance().tempPath();
    private String videoName = "_video.mp4";
    /**
     * The temp path followed by "_video.mp4".
     */
    private String videoFileName = tempPath + videoName;
    private String audioFileName = tempPath + "_audio";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        immersive = false;

        super.onCreate(savedInstanceState);
    }

    public static Intent createIntent(Context context, @NonNull DiscoveredCircle discoveredCircle) {
        Intent intent = new Intent(context, CreateVideoActivity.class);
        // 关联的话题 id
        intent.putExtra(KEY_TOPIC_ID, discoveredCircle.id);
        return intent;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, CreateVideoActivity.class);
        return intent;
    }
}
