package com.bravano.vvportal.viewer.audio;

import com.bravano.vvportal.BaseFragment;

/**
 * Base of the fragments that show book pages in a viewer.
 */
public abstract class BasePageFragment extends BaseFragment {
}
