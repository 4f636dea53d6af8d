/*
 * Shows the screen for a user who is not logged in, with a button that opens UserAuthActivity; if
 * mTitleId is set, the toolbar shows that title. Both tab callbacks do nothing.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public class UserNoAuthFragment extends Fragment implements ForumFragment.ForumTabSelected {
    /**
     * String resource id for the toolbar title. It must be set before the view is created; 0
     * leaves the toolbar as the layout defines it.
     */
    public int mTitleId = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_no_auth,
                container, false);

        Button btn = view.findViewById(R.id.button_go_to_auth);
        btn.setOnClickListener(v -> {
            if(getActivity() != null) {
                Intent intent = new Intent(getActivity(), UserAuthActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // TITLE
        if(mTitleId > 0){
            Toolbar toolbar = view.findViewById(R.id.toolbar_actionbar);
            toolbar.setTitle(getString(mTitleId));
            toolbar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void tabSelected() {

    }

    @Override
    public void tabDeselected() {

    }
}
