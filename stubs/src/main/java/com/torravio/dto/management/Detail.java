package com.torravio.dto.management;

import com.torravio.common.BeanManager;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.financial.FinancialRequest;
import com.torravio.dto.financial.ItemRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's transaction message: the header, the control fields and the tables
 * (records and criteria) that a command reads and writes. The header names are user, company,
 * role, language, originBranch, originOffice, subsystem, transaction, terminal, executedBy and
 * area.
 */
public class Detail {

    private final Map<String, Object> header = new LinkedHashMap<String, Object>();

    private final Record fields = new Record(0);

    private final List<Table> tables = new ArrayList<Table>();

    public void setHeader(String name, Object value) {
        header.put(name, value);
    }

    private String text(String name) {
        return (String) BeanManager.convertObject(header.get(name), String.class);
    }

    private Integer number(String name) {
        return (Integer) BeanManager.convertObject(header.get(name), Integer.class);
    }

    public String getUser() {
        return text("user");
    }

    public Integer getCompany() {
        return number("company");
    }

    public Integer getRole() {
        return number("role");
    }

    public String getLanguage() {
        return text("language");
    }

    public Integer getOriginBranch() {
        return number("originBranch");
    }

    public Integer getOriginOffice() {
        return number("originOffice");
    }

    public String getSubsystem() {
        return text("subsystem");
    }

    public String getTransaction() {
        return text("transaction");
    }

    public String getTerminal() {
        return text("terminal");
    }

    public String getExecutedBy() {
        return text("executedBy");
    }

    public String getArea() {
        return text("area");
    }

    public Field findFieldByName(String name) {
        return fields.fields.get(name);
    }

    public Field findFieldByNameCreate(String name) {
        return fields.findFieldByNameCreate(name);
    }

    public Table findTableByName(String name) {
        for (Table table : tables) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    public Table findTableByAlias(String alias) {
        for (Table table : tables) {
            if (table.getAlias().equals(alias)) {
                return table;
            }
        }
        return null;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    /**
     * Reads "fNAME.value", "tTABLE.CRITERION.value" or "tTABLE.rN.FIELD.value" (also _recordN). A
     * missing field, table, record or criterion gives null; any other address throws.
     */
    public Object getValueByAddress(String address) {
        String[] parts = address.split("\\.");
        boolean isField = address.startsWith("f") && parts.length == 2;
        boolean isTable = address.startsWith("t") && (parts.length == 3 || parts.length == 4);
        if (!(isField || isTable) || !parts[parts.length - 1].equals("value")) {
            throw new TorravioException("DTO001", "DIRECCION NO VALIDA: {0}", new Object[] { address });
        }
        Field field = null;
        Table table = isTable ? findTableByName(parts[0].substring(1)) : null;
        if (isField) {
            field = findFieldByName(parts[0].substring(1));
        } else if (table != null && parts.length == 3) {
            Criterion criterion = table.findCriterionByAlias(table.getAlias(), parts[1]);
            return criterion == null ? null : criterion.getValue();
        } else if (table != null) {
            Record record = table.findRecordByNumber(new Integer(parts[1].replaceAll("_record|r", "")));
            field = record == null ? null : record.fields.get(parts[2]);
        }
        return field == null ? null : field.getValue();
    }

    /**
     * The transaction's financial request: one item for each record of table ITEMS, with the
     * account in its field CCUENTA.
     */
    public FinancialRequest toFinancialRequest() {
        List<ItemRequest> items = new ArrayList<ItemRequest>();
        Table table = findTableByName("ITEMS");
        if (table != null) {
            for (Record record : table.records.values()) {
                items.add(new ItemRequest(record.findFieldByNameCreate("CCUENTA").getStringValue()));
            }
        }
        return new FinancialRequest(items);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("HEADER " + header + "\n");
        for (Field field : fields.fields.values()) {
            text.append(field).append('\n');
        }
        for (Table table : tables) {
            text.append(table);
        }
        return text.toString();
    }
}
