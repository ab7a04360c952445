package com.inet.maintenance.api;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * MaintenanceHandler an extension for the maintenance plugin
 */
@InternalApi
public abstract class MaintenanceHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    public MaintenanceHandler() {
        super();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        // The same value applies to all maintenance handlers. Subclasses inherit it unless they
        // override this method.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OUTPUT invoke(HttpServletRequest request, HttpServletResponse response, INPUT input) throws IOException {
        // Request and response are dropped here, so subclasses only see the deserialized input. A
        // ClientMessageException from the subclass passes through unchanged.
        return invoke(input);
    }

    /**
     * Invoke the maintenance command for the passed input.
     * @param input the input
     * @return the result of the operation
     * @throws ClientMessageException to show the user a message in the gui
     */
    public abstract OUTPUT invoke(INPUT input) throws ClientMessageException;
}
