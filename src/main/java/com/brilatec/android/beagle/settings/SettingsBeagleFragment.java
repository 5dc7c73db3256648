/*
 * Inflates the Beagle settings layout in a hidden state. Once the activity exists, it wires the
 * settings view found in that layout to the application config, the shared settings and the
 * listener. When the base class calls continueOnReady, it reveals the layout and dismisses the
 * loading dialog.
 */
package com.brilatec.android.beagle.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilatec.android.TxtrApplication;
import com.brilatec.android.beagle.R;
import com.brilatec.android.beagle.settings.ui.SettingsBeagleUI;

public class SettingsBeagleFragment extends SettingsBeagleBaseFragment {

  private View mainView;

  /**
   * {@inheritDoc}
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.settings_beagle_fragment, container, false);
    // Hidden here; only continueOnReady makes the layout visible again, once the settings state is
    // known.
    mainView.setVisibility(View.INVISIBLE);
    return mainView;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // initUI reads getView(), which is set only after onCreateView has returned, so it runs here
    // rather than earlier.
    initUI();
  }
  
  private void initUI() {
    mBeagleUI = (SettingsBeagleUI) getView().findViewById(R.id.settingsBeagleUI);
    if (mBeagleUI!=null) {
      final TxtrApplication app = (TxtrApplication)getActivity().getApplication();
      mBeagleUI.init(app.getAppConfig(), mSettings);
      mBeagleUI.setListener(mBeagleUIListener);
    }
  }

  @Override
  public void continueOnReady() {
    mainView.setVisibility(View.VISIBLE);
    // When an error message is present, the connected state is not refreshed and only the loading
    // dialog is closed.
    if (getErrorMessage()!=null) {
      dismissLoadingDialog();
    } else {
      if (mBeagleUI!=null) {
        mBeagleUI.showBeagleConnected(mSettings.isBeaglePartnered());
      }
      dismissLoadingDialog();
    }
  }

}
