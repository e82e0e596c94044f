// Stand-in host helper: renders a chat component as plain text, a click action shown as [text](action).
package standin.host;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ChatText {
    private ChatText() {
    }

    /** e.g. {@code Respond: [Yes](/nexa confirm) [No](/nexa cancel)  (30s)}. */
    public static String render(Component component) {
        StringBuilder sb = new StringBuilder(component instanceof MutableComponent m ? m.text() : "");
        for (Component sibling : component.getSiblings()) {
            sb.append(render(sibling));
        }
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null) {
            sb.append('(').append(click.target()).append(')');
        }
        return sb.toString();
    }
}
