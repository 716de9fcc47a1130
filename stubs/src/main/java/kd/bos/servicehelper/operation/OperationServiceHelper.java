// Stand-in for the host platform's operation service (kd.bos), written for this build.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Runs an entity's operation with the op plug-ins registered for it in every opplugins.properties on
 * the classpath (lines {@code <entityNumber>.<operationKey>=fq.PlugIn[,fq.Other]}; a registered
 * validator class is added to the operation's validators in its place in that list). Validation errors
 * (not warnings) stop the operation and come back in the result; option "ignoreValidation"="true"
 * skips the validators. Unless a plug-in cancels, the entities are saved to the store. The begin,
 * save and end phases run in one transaction, rolled back when they throw. Exceptions from plug-ins
 * reach the caller.
 */
public class OperationServiceHelper {
    public static final String REGISTRATION_FILE = "opplugins.properties";

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityNumber + "." + operationKey);
        plugIns.forEach(p -> p.setOption(opOption));
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        plugIns.forEach(p -> p.onAddValidators(validatorArgs));

        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        if (!Boolean.parseBoolean(opOption.getVariableValue("ignoreValidation", "false"))) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                extended[i] = new ExtendedDataEntity(dataEntities[i], i);
            }
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setDataEntities(extended);
                validator.setOption(opOption);
                validator.setOperateKey(operationKey);
                validator.setEntityKey(entityNumber);
                validator.validate();
                validator.getErrorInfos().forEach(result::addErrorInfo);
            }
            for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    result.setSuccess(false);
                    return result;
                }
            }
        }

        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, dataEntities);
                plugIns.forEach(p -> p.beginOperationTransaction(beginArgs));
                // Every operation key ends in a save of the entities here, delete or submit
                // included, whereas the platform runs the work of the operation's own kind, so a
                // delete there removes the records instead of saving them.
                if (!beginArgs.isCancelOperation()) {
                    SaveServiceHelper.save(dataEntities);
                }
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, dataEntities);
                plugIns.forEach(p -> p.endOperationTransaction(endArgs));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        result.setSuccess(true);
        for (DynamicObject dataEntity : dataEntities) {
            result.addSuccessPkId(dataEntity.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, dataEntities);
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(afterArgs));
        return result;
    }

    /** A validator registered on the operation, added as the host adds validators configured on it. */
    private static AbstractOperationServicePlugIn validatorPlugIn(AbstractValidator validator) {
        return new AbstractOperationServicePlugIn() {
            @Override
            public void onAddValidators(AddValidatorsEventArgs e) {
                e.addValidator(validator);
            }
        };
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(String key) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        try {
            // Plug-ins come only from opplugins.properties files on the classpath here, whereas
            // the platform takes the plug-ins registered on the operation in the entity's
            // metadata.
            Enumeration<URL> files = OperationServiceHelper.class.getClassLoader().getResources(REGISTRATION_FILE);
            while (files.hasMoreElements()) {
                Properties registrations = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    registrations.load(in);
                }
                for (String className : registrations.getProperty(key, "").split(",")) {
                    if (!className.trim().isEmpty()) {
                        Object plugIn = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                        plugIns.add(plugIn instanceof AbstractValidator ? validatorPlugIn((AbstractValidator) plugIn)
                                : (AbstractOperationServicePlugIn) plugIn);
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the op plug-ins registered for " + key, e);
        }
        return plugIns;
    }
}
