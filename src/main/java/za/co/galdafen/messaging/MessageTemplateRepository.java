/*
 * Loads and deletes MessageTemplate rows through named prepared statements from CacheManager,
 * whose SQL text comes from Strings under the same key. The list lookups map every returned row
 * into a template, while the single lookup accepts only an exact match.
 */
package za.co.galdafen.messaging;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;

/**
 * The repo handling {@link MessageTemplate} instances
 */
public class MessageTemplateRepository {

    public MessageTemplate[] get(Long sourceId, String serviceId) throws SQLException {
        PreparedStatement ps = CacheManager.getPreparedStatement("MessageTemplate.GetAllForService", Strings.getString("MessageTemplate.GetAllForService"));
        // sourceId must not be null, since setLong unboxes it.
        ps.setLong(1, sourceId);
        ps.setString(2, serviceId);
        return getTemplates(ps);
    }

    public MessageTemplate[] get(Long sourceId) throws SQLException {
        PreparedStatement ps = CacheManager.getPreparedStatement("MessageTemplate.GetAll", Strings.getString("MessageTemplate.GetAll"));
        ps.setLong(1, sourceId);
        return getTemplates(ps);
    }

    private static MessageTemplate[] getTemplates(PreparedStatement ps) {
        Object[][] data = CacheManager.executePreparedQuery(ps);
        // An empty result gives an empty array.
        MessageTemplate[] templates = new MessageTemplate[data.length];
        for (int i = 0; i < templates.length; i++)
            templates[i] = readFromArray(data[i]);
        return templates;
    }

    public MessageTemplate get(Long sourceId, String serviceId, String templateKey) throws SQLException {
        MessageTemplate messageTemplate = null;

        // The parameters bind sourceId, serviceId and templateKey to positions one to three.
        PreparedStatement ps = CacheManager.getPreparedStatement("MessageTemplate.Get", Strings.getString("MessageTemplate.Get"));
        ps.setLong(1, sourceId);
        ps.setString(2, serviceId);
        ps.setString(3, templateKey);

        Object[][] data = CacheManager.executePreparedQuery(ps);
        // Zero rows and more than one row both give null.
        if (data.length == 1)
            messageTemplate = readFromArray(data[0]);

        return messageTemplate;
    }

    private static MessageTemplate readFromArray(Object[] data) {
        // Columns are read by position: id, sourceId, serviceId, templateKey, viewKey, then the
        // template JSON, so the queries must return them in that order.
        int p = 0;
        MessageTemplate template = new MessageTemplate();
        template.id = (Long) data[p++];
        template.sourceId = (Long) data[p++];
        template.serviceId = (String) data[p++];
        template.templateKey = (String) data[p++];
        template.viewKey = (String) data[p++];
        template.template = (String) data[p++];
        return template;
    }

    public void delete(MessageTemplate template) throws SQLException {
        PreparedStatement ps = CacheManager.getPreparedStatement("MessageTemplate.Delete", Strings.getString("MessageTemplate.Delete"));
        // template.id must be set; a null id fails on unboxing.
        ps.setLong(1, template.id);
        CacheManager.executePreparedCommand(ps);
    }
}
