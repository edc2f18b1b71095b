package ru.cymevo;

import ru.cymevo.fragment.BaseFragment;

/**
 * An activity that is told when its fragments open and close.
 */
public interface IFragmentInterface {

    /**
     * @return what the fragment hands back to onCloseFragment when it closes
     */
    CharSequence onOpenFragment(BaseFragment baseFragment, CharSequence title);

    void onCloseFragment(BaseFragment baseFragment, CharSequence title);
}
