/*
 * An empty activity; everything it does comes from BaseActivity.
 */
package com.miveto.momo.ui.more;

import com.miveto.momo.ui.base.BaseActivity;

public class ChancePostActivity extends BaseActivity {
    
}
