package ru.cymevo.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import ru.cymevo.IFragmentInterface;

/**
 * Tells its activity when it opens and closes: the activity gets the title on opening and gets
 * back what it answered on closing.
 */
public class BaseFragment extends Fragment {

    protected CharSequence title;
    private CharSequence openResult;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentInterface) {
            openResult = ((IFragmentInterface) context).onOpenFragment(this, title);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof IFragmentInterface) {
            ((IFragmentInterface) getActivity()).onCloseFragment(this, openResult);
        }
        super.onDetach();
    }
}
