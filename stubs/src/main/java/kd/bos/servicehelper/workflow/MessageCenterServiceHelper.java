// Stand-in for the host platform: the message centre; a sent message is a row of wf_message and one printed line.
package kd.bos.servicehelper.workflow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.Database;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /** Stores and prints the message; returns its id in wf_message. */
    public static Long sendMessage(MessageInfo message) {
        List<Long> users = message.getUserIds() == null ? List.of() : message.getUserIds();
        String userIds = users.stream().map(String::valueOf).collect(Collectors.joining(","));
        Long id = null;
        String sql = "insert into wf_message (userids, title, content, url, type, tag, notifytype, senttime)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = Database.connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            Object[] values = {userIds, message.getTitle(), message.getContent(), message.getMobContentUrl(),
                    message.getType(), message.getTag(), message.getNotifyType(), new Timestamp(System.currentTimeMillis())};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    id = keys.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
        System.out.println("message: to " + users + " title=" + message.getTitle() + " content=" + message.getContent()
                + " url=" + message.getMobContentUrl());
        return id;
    }
}
