package com.inet.maintenance.api;

import com.inet.annotations.InternalApi;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A OSGi service with an interface of this type can extend the
 * maintenance plugin with an additional entry in the maintenance-navigation.
 *
 */
@InternalApi
public interface MaintenanceExtension {

    /**
     * Shared by every extension and keyed by getId(), so extensions with the same ID share one
     * active flag. An ID with no entry counts as active.
     */
    Map<String, Supplier<Boolean>> IS_ACTIVE = new HashMap<>();

    /**
     * The ID of the maintenance extension.<br>
     * The ID must also be available in the I18NResource to find the translations.<br>
     * When the ID is "testowner", the translations are in a MaintenanceResource "testowner.i18n"<br>
     * Example: MaintenanceResource with ID:"testowner", LanguageCode:"de" will be used for the German translation.
     *
     * @return The ID of the maintenance extension.
     */
    String getId();

    /**
     * The name of the element in the navigation. The input is splitted with "." so you can
     * add several entries. The first entry will become the label in the navigation.
     *
     * @return the name of the element in the navigation.
     */
    String getName();

    /**
     * The html page which have to be shown when the maintenance item was selected.
     *
     * @return the html page.
     * @see #isActive()
     */
    String getHtmlPage();

    /**
     * The help key to the html page which have to be shown when the maintenance item was selected.
     *
     * @return the help key
     */
    String getHelpKey();

    /**
     * Flag to deactivate the extension without removing the service, on false the extension will not be available to the user.
     *
     * @return if true the extension will be displayed in the gui otherwise not.
     */
    default boolean isActive() {
        // The supplier is asked on every call, so the result can change without calling
        // setIsActive again.
        return IS_ACTIVE.getOrDefault(getId(), () -> Boolean.TRUE).get();
    }

    /**
     * Update the active flag of this extension
     *
     * @param isActive new handler which will be called to check the current status
     * @see #isActive()
     */
    default void setIsActive(Supplier<Boolean> isActive) {
        // Replaces any earlier supplier for this ID, including one set by another extension with
        // the same ID.
        IS_ACTIVE.put(getId(), isActive);
    }

}
