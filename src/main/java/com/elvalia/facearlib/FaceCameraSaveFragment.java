package com.elvalia.facearlib;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * The save screen after a photo or a video: shows it, with Retake, Save and Share, whose clicks go
 * to FaceCameraActivity.onClick.
 */
public class FaceCameraSaveFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_face_camera_save, container, false);
    String path = getArguments().getString("path");
    ImageView imageView = view.findViewById(R.id.fragment_save_image);
    VideoView videoView = view.findViewById(R.id.fragment_save_video);

    if (getArguments().getBoolean("isPhoto")) {
      videoView.setVisibility(View.GONE);
      imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    } else {
      imageView.setVisibility(View.GONE);
      videoView.setVideoPath(path);
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          mp.setLooping(true);
        }
      });
      videoView.start();
    }

    // adCount save screens opened before this one; from the second on, a loaded interstitial shows.
    FaceCameraActivity activity = (FaceCameraActivity) getActivity();
    if (getArguments().getInt("adCount") >= 1 && activity.interstitial != null && activity.interstitial.isLoaded()) {
      activity.interstitial.show();
    }
    return view;
  }
}
