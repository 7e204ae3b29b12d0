package com.pridanor.rocketskates.app.ui.main.buy;

import android.support.v4.app.Fragment;

/**
 * Only its type is used, for MainActivity's unused field.
 */
public class BuyFragment extends Fragment {
}
