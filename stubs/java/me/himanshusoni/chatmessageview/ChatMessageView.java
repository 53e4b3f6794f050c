// Stand-in for me.himanshusoni.chatmessageview.ChatMessageView (the library is not served from
// Maven Central); not the real library. A plain container for one chat bubble: the chat adapters
// only find it by id and set its click and long-click listeners.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context) {
        super(context);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
