/*
 * Holds, per reader command, which input parameters are required and which are optional, and
 * checks a caller's parameter map against them. The table is filled once by the static initializer
 * when the class loads, and this class does not change it afterwards. getRules looks a command up
 * in it, and findMissingParameter uses the command stored in the map itself under
 * Parameter.Command to pick the set to check. Only the required flag matters for that check;
 * optional entries just list what a command may take.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CommandParameterRules {

    /**
     * Keys are commands and values are that command's rule set; a command with no entry has no
     * rules.
     */
    private static final Map<Command, Set<ParameterRule>> rulesByCommand = new HashMap<Command, Set<ParameterRule>>();

    static {
        initRules();
    }

    private static void initRules() {


        {
            // EMVStartTransaction requires Command, TransactionCurrencyCode, TransactionType,
            // TransactionDate, TerminalCapabilities, TerminalType, AdditionalTerminalCapabilities,
            // DefaultValueForDDOL and AuthorizationResponseCodeList; the amounts and every other
            // entry are optional.
            Set<ParameterRule> rules = new HashSet<>();

            rules.add(new ParameterRule(Parameter.Command, true));
            rules.add(new ParameterRule(Parameter.TransactionCurrencyCode, true));
            rules.add(new ParameterRule(Parameter.TransactionType, true));
            rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
            rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
            rules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
            rules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
            rules.add(new ParameterRule(Parameter.TransactionCurrencyExponent, false));
            rules.add(new ParameterRule(Parameter.TransactionDate, true));
            rules.add(new ParameterRule(Parameter.AcquirerIdentifier, false));
            rules.add(new ParameterRule(Parameter.MerchantCategoryCode, false));
            rules.add(new ParameterRule(Parameter.MerchantIdentifier, false));
            rules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
            rules.add(new ParameterRule(Parameter.TerminalIdentification, false));
            rules.add(new ParameterRule(Parameter.TerminalRiskManagementData, false));
            rules.add(new ParameterRule(Parameter.TransactionTime, false));
            rules.add(new ParameterRule(Parameter.TerminalCapabilities, true));
            rules.add(new ParameterRule(Parameter.TerminalType, true));
            rules.add(new ParameterRule(Parameter.POSEntryMode, false));
            rules.add(new ParameterRule(Parameter.AmountReferenceCurrency, false));
            rules.add(new ParameterRule(Parameter.TransactionReferenceCurrency, false));
            rules.add(new ParameterRule(Parameter.TransactionReferenceCurrencyExponent, false));
            rules.add(new ParameterRule(Parameter.AdditionalTerminalCapabilities, true));
            rules.add(new ParameterRule(Parameter.TransactionSequenceCounter, false));
            rules.add(new ParameterRule(Parameter.DefaultValueForDDOL, true));
            rules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, true));
            rules.add(new ParameterRule(Parameter.TerminalConfiguration, false));
            rules.add(new ParameterRule(Parameter.OverallContactlessTransactionLimit, false));
            rules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
            rules.add(new ParameterRule(Parameter.ExtraProgressMessageFlag, false));
            rules.add(new ParameterRule(Parameter.RetryConfigurationFlag, false));
            rules.add(new ParameterRule(Parameter.AcquirerExclusionList, false));
            rules.add(new ParameterRule(Parameter.TransactionClass, false));
            rulesByCommand.put(Command.EMVStartTransaction, rules);
        }


        {
            // EMVTransactionData requires Command, TerminalFloorLimit, ThresholdValue,
            // TargetPercentage, Maximumtargetpercentage and the three terminal action codes
            // (default, denial, online). TerminalCapabilities and DefaultValueForDDOL are optional
            // here although required at transaction start, so each command's flags must be edited
            // in its own block.
            Set<ParameterRule> rules = new HashSet<>();

            rules.add(new ParameterRule(Parameter.Command, true));
            rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
            rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
            rules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
            rules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
            rules.add(new ParameterRule(Parameter.AmountOfLasttransactionWithSameCard, false));
            rules.add(new ParameterRule(Parameter.CardIsInTheHotlist, false));
            rules.add(new ParameterRule(Parameter.TransactionForcedOnline, false));
            rules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
            rules.add(new ParameterRule(Parameter.TerminalFloorLimit, true));
            rules.add(new ParameterRule(Parameter.TerminalCapabilities, false));
            rules.add(new ParameterRule(Parameter.ThresholdValue, true));
            rules.add(new ParameterRule(Parameter.TargetPercentage, true));
            rules.add(new ParameterRule(Parameter.Maximumtargetpercentage, true));
            rules.add(new ParameterRule(Parameter.TerminalActionCodeDefault, true));
            rules.add(new ParameterRule(Parameter.TerminalActionCodeDenial, true));
            rules.add(new ParameterRule(Parameter.TerminalActionCodeOnline, true));
            rules.add(new ParameterRule(Parameter.DefaultValueForDDOL, false));
            rules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
            rules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
            rules.add(new ParameterRule(Parameter.VerificationonlyTransactionFlag, false));
            rules.add(new ParameterRule(Parameter.MasterSessionKeyLocator, false));
            rules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));

            rules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
            rules.add(new ParameterRule(Parameter.MACDOL, false));
            rules.add(new ParameterRule(Parameter.MACData, false));
            rules.add(new ParameterRule(Parameter.MACInitialisationVector, false));
            rulesByCommand.put(Command.EMVTransactionData, rules);
        }


        {
            // EMVCompleteTransaction requires only Command and ResultofOnlineProcess;
            // AuthorizationResponseCodeList, required at start, is optional here.
            Set<ParameterRule> rules = new HashSet<>();

            rules.add(new ParameterRule(Parameter.Command, true));
            rules.add(new ParameterRule(Parameter.ResultofOnlineProcess, true));
            rules.add(new ParameterRule(Parameter.IssuerScript1, false));
            rules.add(new ParameterRule(Parameter.IssuerScript2, false));
            rules.add(new ParameterRule(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
            rules.add(new ParameterRule(Parameter.AuthorizationCode, false));
            rules.add(new ParameterRule(Parameter.AuthorizationResponseCode, false));
            rules.add(new ParameterRule(Parameter.IssuerAuthenticationData, false));
            rules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, false));

            rulesByCommand.put(Command.EMVCompleteTransaction, rules);
        }


        {
            // EMVTransactionStop requires nothing beyond Command.
            Set<ParameterRule> rules = new HashSet<>();

            rules.add(new ParameterRule(Parameter.Command, true));
            rules.add(new ParameterRule(Parameter.AlternateMessageForRemoveCardPrompt, false));
            rules.add(new ParameterRule(Parameter.ContactlessSignatureCheckResult, false));


            rulesByCommand.put(Command.EMVTransactionStop, rules);
        }

    }


    /**
     * Returns null for a command with no rule set, which is any command other than the four
     * registered above, so callers must handle null.
     */
    static Set<ParameterRule> getRules(Command command) {
        return rulesByCommand.get(command);
    }

    /**
     * Returns the first required parameter whose key is absent from values, or null when none is
     * missing or the command has no rules. A key mapped to null counts as present, since only
     * containsKey is checked. For example, EMVCompleteTransaction with only Command set gives
     * ResultofOnlineProcess.
     */
    static Parameter findMissingParameter(Map<Parameter, Object> values) {

        // The cast throws ClassCastException if the Command entry holds something other than a
        // Command.
        final Command command = (Command) values.get(Parameter.Command);

        // Without a command no rule set can be chosen, so Command itself is reported as missing.
        if (command == null) {
            return Parameter.Command;
        }


        Set<ParameterRule> rules = CommandParameterRules.getRules(command);
        if (rules != null) {

            // The rules sit in a HashSet, so when several required parameters are missing, which
            // one is returned does not follow insertion order.
            for (ParameterRule rule : rules) {
                if (!rule.getRequired()) {
                    continue;
                }

                if (!values.containsKey(rule.getParameter())) {
                    return rule.getParameter();
                }
            }
        }
        return null;
    }
}
