// Stand-in for the server: the console sender (op, every permission, prints what it is sent).
package standin.server;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identified;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** Backing of the console sender: every message is printed as plain text, one line each, and kept. */
public class StandinConsole extends Standin.Backing {
    private final List<String> messages = new ArrayList<>();
    private PrintStream out = System.out;

    public static ConsoleCommandSender create() {
        return Standin.of(ConsoleCommandSender.class, new StandinConsole());
    }

    /** The messages the console was sent, as plain text. */
    public static List<String> messages(ConsoleCommandSender console) {
        StandinConsole backing = Standin.backing(console);
        synchronized (backing.messages) {
            return List.copyOf(backing.messages);
        }
    }

    /** Sends the console's lines to another stream (or nowhere, with null). */
    public static void printTo(ConsoleCommandSender console, PrintStream out) {
        StandinConsole backing = Standin.backing(console);
        backing.out = out;
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean isOp() {
        return true;
    }

    /**
     * Every name answers true here. On a server the console is an operator, but a registered
     * permission whose default is false still stays false for it unless it is set.
     */
    public boolean hasPermission(String name) {
        return true;
    }

    public boolean isPermissionSet(String name) {
        return true;
    }

    public void sendMessage(String message) {
        if (message == null) return;
        synchronized (messages) {
            messages.add(message);
        }
        PrintStream target = out;
        if (target != null) target.println(message);
    }

    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    public void sendMessage(Component message) {
        sendMessage(StandinPlayer.plain(message));
    }

    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    public void sendMessage(Identity source, Component message) {
        sendMessage(message);
    }

    public void sendMessage(Identified source, Component message) {
        sendMessage(message);
    }

    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    public void sendMessage(Identified source, Component message, MessageType type) {
        sendMessage(message);
    }

    public void sendMessage(Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public String toString() {
        return "ConsoleCommandSender";
    }
}
