/*
 * Declares an empty fragment that adds nothing to BaseFragment.
 */
package com.miveto.momo.ui.circles;

import com.miveto.momo.ui.base.BaseFragment;

public class CircleFragmentSearch extends BaseFragment {
}
