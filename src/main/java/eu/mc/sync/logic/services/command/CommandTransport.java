package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

/**
 * The command half of the API, seen from this server.
 */
public interface CommandTransport {

    /** @return the commands waiting for this server */
    List<ServerCommandTO> fetchPending();

    /** @return false when the result could not be delivered */
    boolean report(String commandId, CommandResultTO result);
}
