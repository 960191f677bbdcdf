// Stand-in for the core plug-in: the message service behind API.message().
package Vystorm.vystorm_core._uiMethods.chat;

public class MessageInterface {
    private final ChatActions chat = new ChatActions();

    public ChatActions chat() {
        return chat;
    }
}
