/*
 * Lets the user pick a delay in minutes on a seek bar, shows the value as it is dragged, and
 * passes a nonzero value to the host through the public setDelay callback when OK is tapped. The
 * host must assign setDelay itself, because the fragment only reads it when OK is tapped.
 */
package message.os11.phone8.free.fragment.morefeature;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import message.os11.phone8.free.R;
import message.os11.phone8.free.fragment.base.BaseFragment;

public class MyDelayFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener,
    View.OnClickListener {

    public interface SetDelay {
        void onSetDelay(int time);
    }

    /**
     * Assigned from outside; while it is null, a valid confirm is dropped without any message.
     */
    public SetDelay setDelay;
    private SeekBar sk;
    private TextView tv_time_set;
    private TextView tv_ok;

    public static MyDelayFragment newIntance() {
        return new MyDelayFragment();
    }

    @Override
    public void updateUI() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delay, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sk = rootView.findViewById(R.id.sTime);
        tv_time_set = rootView.findViewById(R.id.tv_time_set);
        tv_ok = rootView.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        sk.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the label, so a progress set in code leaves the text as it
        // was.
        if (fromUser) {
            tv_time_set.setText("Time set: " + progress + " minutes");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // The value is read from the bar when OK is tapped, not kept from
                // onProgressChanged.
                int pTime = sk.getProgress();
                // Zero is rejected with a toast and the callback is skipped. For example, progress
                // 0 shows the error, while progress 5 calls onSetDelay(5).
                if (pTime == 0) {
                    Toast.makeText(getContext(), "Error: Time set canot equal 0", Toast.LENGTH_SHORT).show();
                } else {
                    if (setDelay != null) {
                        setDelay.onSetDelay(pTime);
                    }
                }
                break;
        }
    }
}
