/*
 * Detail screen for a file that gets no in-app preview, built on BasePreviewFragment. It shows an
 * icon chosen from the file name, greys out and disables the preview button, and hides the
 * progress layout at once. The state of a sliding panel drives both the bottom action bar and the
 * options menu: collapsed shows the bar and hides the function item, expanded does the reverse.
 * panelCollapsed is shared between onPanelStateChanged and onCreateOptionsMenu, which reruns each
 * time the menu is invalidated.
 */
package com.velvovik.cloud.fragmentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.listener.SlidingPanelStateListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class OtherFileDetailFragment extends BasePreviewFragment implements View.OnClickListener, SlidingPanelStateListener {
    /**
     * Starts true, so the function menu item stays hidden until the panel is first expanded.
     */
    private boolean panelCollapsed = true;
    private ImageView fileTypeImage;
    private View bottomActionLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called at all.
        this.setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.yk_fragment_other_file_detail_view, null);
        this.initViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_preview_disable));
        previewText.setTextColor(getResources().getColor(R.color.color_9));
        // Removing the listener together with the grey icon and text leaves preview unavailable.
        previewLayout.setOnClickListener(null);
        this.checkDetailMode();
        // Nothing is loaded here, so the progress layout is hidden straight away.
        detailProgressLayout.setVisibility(View.GONE);

    }

    /**
     * Empty because this screen has nothing to load or retry.
     */
    @Override
    protected void retryLoad(){
    }

    private void checkDetailMode(){
        this.fileTypeImage.setImageResource(FileTypeUtils.getIconResId(getActivity(), fileData.getFilename()));
    }

    @Override
    protected long getMaxPreviewSize(){
        // 100 * 1024 * 1024 = 104,857,600 bytes, that is 100 MiB.
        return 100 * 1024 * 1024;
    }

    private void initViews(View rootView){
        this.fileTypeImage = (ImageView) rootView.findViewById(R.id.file_type_iv);
        this.bottomActionLayout = rootView.findViewById(R.id.file_detail_action_bottom_ll);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.yk_menu_other_filetype , menu);
        // The function item is visible exactly when the panel is not collapsed.
        if(panelCollapsed){
            menu.findItem(R.id.menu_btn_function).setVisible(false);
        }else{
            menu.findItem(R.id.menu_btn_function).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // handleMenuItem runs first, then the default handling decides the return value.
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState){
        // States other than COLLAPSED and EXPANDED leave the bar, the flag and the menu unchanged.
        if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED){
            this.bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in));
            this.bottomActionLayout.setVisibility(View.VISIBLE);
            this.panelCollapsed = true;
            // Invalidating the menu makes onCreateOptionsMenu run again with the new flag.
            getActivity().supportInvalidateOptionsMenu();
        }else if(newState == SlidingUpPanelLayout.PanelState.EXPANDED){
            this.bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.fade_out));
            this.bottomActionLayout.setVisibility(View.INVISIBLE);
            this.panelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
