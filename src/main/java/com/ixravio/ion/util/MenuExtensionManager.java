package com.ixravio.ion.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Manager for {@link com.ixravio.ion.util.MenuExtensionHandler}, the purpose of this class
 * is to need only one instance of the list of extended handlers for the application.
 */
public class MenuExtensionManager {

    /**
     * Created lazily by getInstance. The public constructor lets other instances exist beside this
     * shared one.
     */
    public static MenuExtensionManager instance;
    public final List<MenuExtensionHandler> handlers;

    /**
     * Constructor.
     */
    public MenuExtensionManager() {
        handlers = Lists.newArrayList();
    }

    /**
     * Static methods to get the single instance of the object.
     */
    public static synchronized MenuExtensionManager getInstance() {
        if (instance == null) {
            instance = new MenuExtensionManager();
        }
        return instance;
    }

    /**
     * Adds an instance of MenuExtensionHandler.
     *
     * @param menuExtensionHandler the new instance to be added.
     * @return true on successful add, false otherwise.
     */
    public boolean addMenuExtensionHandler(final MenuExtensionHandler menuExtensionHandler) {
        Preconditions.checkNotNull(menuExtensionHandler, "Handler cannot be null.");
        // Duplicates are allowed. The same handler added twice is stored twice.
        return handlers.add(menuExtensionHandler);
    }

    /**
     * @return list of current instances of MenuExtensionHandler.
     */
    public List<MenuExtensionHandler> getMenuExtensionHandlers() {
        // A read-only view, not a copy, so later adds and removes show through it.
        return Collections.unmodifiableList(handlers);
    }

    /**
     * @param menuExtensionHandler the instance to be removed.
     * @return true on successful removal, false otherwise.
     */
    public boolean removeMenuExtensionHandler(final MenuExtensionHandler menuExtensionHandler) {
        Preconditions.checkNotNull(menuExtensionHandler, "Handler cannot be null.");
        // Removes only the first matching occurrence.
        return handlers.remove(menuExtensionHandler);
    }

}
