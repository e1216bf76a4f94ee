/*
 * A command to run on the server, with an id and the name of whoever issued it. The no-argument
 * constructor leaves all fields null.
 */
package eu.mc.sync.logic.model.rest;

public final class ServerCommandTO {
  private String id;
  private String command;
  private String issuedBy;

  public ServerCommandTO() {
  }

  public ServerCommandTO(String id, String command, String issuedBy) {
    this.id = id;
    this.command = command;
    this.issuedBy = issuedBy;
  }

  public String getId() {
    return id;
  }

  public String getCommand() {
    return command;
  }

  public String getIssuedBy() {
    return issuedBy;
  }

  /**
   * An id of "7" with command "   " is incomplete because the command is blank after trim.
   * issuedBy is never checked.
   */
  public boolean isComplete() {
    return id != null && !id.isEmpty()
        && command != null && !command.trim().isEmpty();
  }

  @Override
  public String toString() {
    return "ServerCommandTO[id=" + id + ", command=" + command + "]";
  }
}
