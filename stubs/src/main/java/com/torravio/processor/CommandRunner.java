package com.torravio.processor;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;
import com.torravio.processor.query.QueryCommand;
import com.torravio.rules.helper.RuleHelper;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's start: builds the detail from the command line, runs one command in
 * one database session and transaction, and prints the detail. Arguments: the command class, then
 * --parameter=P (the command's parameter), --NAME=value for a header value (see Detail),
 * NAME=value for a control field, TABLE.rN.FIELD=value for a record field and
 * TABLE.CRITERION=value for a criterion; a value @PATH stands for the bytes of that file.
 */
public final class CommandRunner {

    private CommandRunner() {
    }

    public static void main(String[] args) throws Exception {
        Detail detail = new Detail();
        String parameter = null;
        for (int i = 1; i < args.length; i++) {
            String name = args[i].substring(0, args[i].indexOf('='));
            String text = args[i].substring(name.length() + 1);
            Object value = text.startsWith("@") ? Files.readAllBytes(Paths.get(text.substring(1))) : text;
            if (name.equals("--parameter")) {
                parameter = text;
            } else if (name.startsWith("--")) {
                detail.setHeader(name.substring(2), text);
            } else if (name.indexOf('.') > 0) {
                RuleHelper.getInstance().setTableValue(detail, name, value, true);
            } else {
                RuleHelper.getInstance().setControlValue(detail, name, value);
            }
        }
        int status = 0;
        try {
            System.out.print(run(args[0], parameter, detail));
        } catch (Exception e) {
            String code = e instanceof TorravioException ? ((TorravioException) e).getCode() : e.getClass().getName();
            System.err.println("ERROR " + code + ": " + e.getMessage());
            status = 1;
        }
        // Ends the JVM with the status, so the database pool's threads don't hold it open.
        System.exit(status);
    }

    /**
     * Runs execute for a QueryCommand, executeNormal for a MaintenanceCommand, then commits; a
     * failure is rolled back and thrown.
     */
    public static Detail run(String command, String parameter, Detail detail) throws Exception {
        Object instance = Class.forName(command).newInstance();
        Helper.beginTransaction();
        RequestData.setDetail(detail);
        try {
            if (instance instanceof QueryCommand) {
                ((QueryCommand) instance).setParameter(parameter);
                detail = ((QueryCommand) instance).execute(detail);
            } else {
                ((MaintenanceCommand) instance).setParameter(parameter);
                detail = ((MaintenanceCommand) instance).executeNormal(detail);
            }
            Helper.commitTransaction();
            return detail;
        } catch (Exception e) {
            Helper.rollbackTransaction();
            throw e;
        }
    }
}
