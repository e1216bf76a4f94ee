/*
 * One event read from the message stream. The type field decides which other fields matter:
 * message events use message and created, and command events use commandId, command and issuedBy.
 * The is-methods check the type together with the fields it needs, and toDiscordMessage or
 * toServerCommand then converts the event. The six-argument constructor never sets the command
 * fields.
 */
package eu.mc.sync.logic.model.rest;

import java.time.LocalDateTime;

public final class StreamEventTO {
  public static final String TYPE_HELLO = "hello";
  public static final String TYPE_MESSAGE = "message";
  public static final String TYPE_HEARTBEAT = "heartbeat";
  public static final String TYPE_COMMAND = "command";

  /**
   * Boxed types let absent values stay null instead of defaulting to zero.
   */
  private Long seq;
  private String type;
  private String message;
  private LocalDateTime created;
  private Integer protocol;
  private Integer heartbeatSeconds;
  private String commandId;
  private String command;
  private String issuedBy;

  public StreamEventTO() {
  }

  public StreamEventTO(Long seq, String type, String message, LocalDateTime created, Integer protocol,
      Integer heartbeatSeconds) {
    this.seq = seq;
    this.type = type;
    this.message = message;
    this.created = created;
    this.protocol = protocol;
    this.heartbeatSeconds = heartbeatSeconds;
  }

  public Long getSeq() {
    return seq;
  }

  public String getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public Integer getProtocol() {
    return protocol;
  }

  public Integer getHeartbeatSeconds() {
    return heartbeatSeconds;
  }

  public String getCommandId() {
    return commandId;
  }

  public String getCommand() {
    return command;
  }

  public String getIssuedBy() {
    return issuedBy;
  }

  /**
   * Returns false for a message event whose text is null, which toDiscordMessage would otherwise
   * pass on.
   */
  public boolean isMessage() {
    return TYPE_MESSAGE.equals(type) && message != null;
  }

  public boolean isHello() {
    return TYPE_HELLO.equals(type);
  }

  /**
   * issuedBy may still be null here. ServerCommandTO.isComplete goes further and also rejects an
   * empty id or a blank command.
   */
  public boolean isCommand() {
    return TYPE_COMMAND.equals(type) && commandId != null && command != null;
  }

  public DiscordMessageTO toDiscordMessage() {
    return new DiscordMessageTO(message, created);
  }

  public ServerCommandTO toServerCommand() {
    return new ServerCommandTO(commandId, command, issuedBy);
  }

  @Override
  public String toString() {
    return "StreamEventTO[type=" + type + ", seq=" + seq + "]";
  }
}
