package au.org.lorlalor.birdata.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import au.org.lorlalor.birdata.databinding.NetworkLoadingViewBinding;

/**
 * Shows one of three states for content that comes over the network: a spinner while loading, a
 * tap-to-retry message on error, or a message when there is nothing to show.
 */
public class NetworkLoadingView extends FrameLayout {
    public NetworkLoadingViewBinding binding;

    public NetworkLoadingView(Context context) {
        super(context);
        init();
    }

    public NetworkLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        binding = NetworkLoadingViewBinding.inflate(LayoutInflater.from(getContext()), this, true);
        setLoading();
    }

    /**
     * The error message doubles as the retry button; callers attach their click listener here.
     */
    public View tapToRetryView() {
        return binding.error;
    }

    public void setLoading() {
        binding.spinner.setVisibility(VISIBLE);
        binding.error.setVisibility(GONE);
        binding.empty.setVisibility(GONE);
    }

    public void setError() {
        binding.spinner.setVisibility(GONE);
        binding.error.setVisibility(VISIBLE);
        binding.empty.setVisibility(GONE);
    }

    public void setEmpty(String message) {
        binding.spinner.setVisibility(GONE);
        binding.error.setVisibility(GONE);
        binding.empty.setText(message);
        binding.empty.setVisibility(VISIBLE);
    }
}
