/*
 * A list of mail messages that can sort itself in place by sent date, oldest first.
 */
package components.common.mail.store;

import components.base.error.ErrorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessageList extends ArrayList<Message> {
    public MessageList() {
        super();
    }

    public MessageList(List<Message> messages) {
        super(messages);
    }

    public void sortBySendDate() {

        // If reading a sent date throws MessagingException, the error goes to ErrorHandler and
        // that pair counts as equal, so the sort still completes.
        Collections.sort(this, new Comparator<Message>() {
            @Override
            public int compare(final Message object1, final Message object2) {
                try { return object1.getSentDate().compareTo(object2.getSentDate());
                } catch (MessagingException e) {
                    ErrorHandler.handleException(e);
                }
                return 0;
            }
        });
    }
}
