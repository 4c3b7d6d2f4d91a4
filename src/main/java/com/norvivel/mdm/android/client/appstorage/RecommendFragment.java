/*
 * Fragment showing a fixed recommendation layout; it takes no arguments and holds no data.
 */
package com.norvivel.mdm.android.client.appstorage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvivel.mdm.android.client.R;

public class RecommendFragment
        extends Fragment
{

    @Override
    public View onCreateView(final LayoutInflater layoutInflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflated against the container but not attached, as the fragment framework attaches it.
        return layoutInflater.inflate(R.layout.appstorage_fragment_recommend, container, false);
    }
}
