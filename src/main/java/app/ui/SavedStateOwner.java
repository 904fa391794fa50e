package app.ui;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Implementers are LifecycleOwners, so the registry goes with one lifecycle.
 */
public interface SavedStateOwner extends LifecycleOwner {

    /**
     * Returns the saved state registry of current owner
     *
     * @return SavedStateRegistry instance
     */
    SavedStateRegistry getSavedStateRegistry();
}
