package com.torravio.common.hb;

import com.torravio.common.Helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;

/**
 * Stand-in for the platform's HQL runner: one sentence with its named parameters, run on the
 * thread's Hibernate session.
 */
public class UtilHB {

    private String sentence;

    private boolean readonly;

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public UtilHB() {
    }

    public UtilHB(String sentence) {
        this.sentence = sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setInteger(String name, Integer value) {
        parameters.put(name, value);
    }

    public void setString(String name, String value) {
        parameters.put(name, value);
    }

    public void setTimestamp(String name, Date value) {
        parameters.put(name, value);
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    @SuppressWarnings("rawtypes")
    public List getList(boolean cacheable) {
        Query query = Helper.getSession().createQuery(sentence);
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            query.setParameter(parameter.getKey(), parameter.getValue());
        }
        query.setReadOnly(readonly);
        query.setCacheable(cacheable);
        return query.list();
    }
}
