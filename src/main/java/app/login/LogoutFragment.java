package app.login;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.sdk.api.sync.RepositoryManager;

/**
 * Headless fragment that logs the current user out. Callers add it under the tag
 * "logout_fragment" and keep their loading state on while it is attached; it removes itself once
 * the logout request (and the reset of the user's data) has finished, whatever the result.
 */
public class LogoutFragment extends Fragment {

    public static LogoutFragment newInstance() {
        return new LogoutFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RepositoryManager.instance(requireContext()).logoutUser().async(result -> onLogoutFinished());
    }

    private void onLogoutFinished() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().remove(this).commit();
        } else {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
