/*
 * Outcome of a server command, built only through the four static factories. Each factory pairs
 * one status constant with output or a reason text, and isOk compares against the ok constant.
 */
package eu.mc.sync.logic.model.rest;

public final class CommandResultTO {
  public static final String STATUS_OK = "ok";
  public static final String STATUS_FAILED = "failed";
  public static final String STATUS_FORBIDDEN = "forbidden";
  public static final String STATUS_UNSUPPORTED = "unsupported";

  private final String status;
  private final String output;

  /**
   * The private constructor means every instance carries one of the four status constants.
   */
  private CommandResultTO(String status, String output) {
    this.status = status;
    // Null becomes an empty string, so getOutput never returns null; for example,
    // failed(null).getOutput() yields "".
    this.output = output == null ? "" : output;
  }

  public static CommandResultTO ok(String output) {
    return new CommandResultTO(STATUS_OK, output);
  }

  public static CommandResultTO failed(String output) {
    return new CommandResultTO(STATUS_FAILED, output);
  }

  public static CommandResultTO forbidden(String reason) {
    return new CommandResultTO(STATUS_FORBIDDEN, reason);
  }

  public static CommandResultTO unsupported(String reason) {
    return new CommandResultTO(STATUS_UNSUPPORTED, reason);
  }

  public String getStatus() {
    return status;
  }

  public String getOutput() {
    return output;
  }

  public boolean isOk() {
    return STATUS_OK.equals(status);
  }

  @Override
  public String toString() {
    // Only the status is printed; the output text is left out.
    return "CommandResultTO[status=" + status + "]";
  }
}
