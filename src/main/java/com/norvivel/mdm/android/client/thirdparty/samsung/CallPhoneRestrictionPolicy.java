/*
 * Applies one Knox phone restriction operation chosen by name. The execute method gets the
 * PhoneRestrictionPolicy from KNOX3.enterprise() and walks an if/else chain of is() tests on the
 * requested function name. For the matching name it reads that function's arguments with getS,
 * getB, getI or getL, then passes the Knox result to mustBeTrue or mustBePositive. A name with no
 * matching branch records an UnknownFunction failure and an operation-not-supported error code on
 * the Payload. The same Call object is returned in every case.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.norvivel.mdm.android.client.main.MDMErrorCodes;
import com.norvivel.mdm.android.client.thirdparty.generic.Call;
import com.norvivel.mdm.android.client.thirdparty.generic.Payload;
import com.norvivel.mdm.android.client.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

/**
 * The constructor passes all four arguments unchanged to Call, and execute reads the function name
 * and its arguments back through Call's is() and getter helpers.
 */
public class CallPhoneRestrictionPolicy extends Call {
    public CallPhoneRestrictionPolicy(Payload payload, JSONObject jo, String apiPath, JSONObject call) {
        super(payload, jo,apiPath,call);
    }

    @Override
    public Call execute() {
        // The policy is fetched on each execute call rather than kept in a field, so every branch
        // works on the instance KNOX3.enterprise() returns at that moment.
        PhoneRestrictionPolicy ph = KNOX3.enterprise().getPhoneRestrictionPolicy();

        // The chain is tested top to bottom and only the first matching branch runs, each branch
        // making exactly one Knox call.
        if ( is("setDisclaimerText")) {
            mustBeTrue(ph.setDisclaimerText(getS("text")));
        } else if ( is("addIncomingCallExceptionPattern")) {
            // The add calls take their string from the "pattern" argument, while the matching
            // remove calls further down read nothing from the request.
            mustBeTrue(ph.addIncomingCallExceptionPattern(getS("pattern")));
        } else if ( is("addIncomingCallRestriction")) {
            mustBeTrue(ph.addIncomingCallRestriction(getS("pattern")));
        } else if ( is("addIncomingSmsExceptionPattern")) {
            mustBeTrue(ph.addIncomingSmsExceptionPattern(getS("pattern")));
        } else if ( is("addIncomingSmsRestriction")) {
            mustBeTrue(ph.addIncomingSmsRestriction(getS("pattern")));
        } else if ( is("addOutgoingCallExceptionPattern")) {
            mustBeTrue(ph.addOutgoingCallExceptionPattern(getS("pattern")));
        } else if ( is("addOutgoingCallRestriction")) {
            mustBeTrue(ph.addOutgoingCallRestriction(getS("pattern")));
        } else if ( is("addOutgoingSmsExceptionPattern")) {
            mustBeTrue(ph.addOutgoingSmsExceptionPattern(getS("pattern")));
        } else if ( is("addOutgoingSmsRestriction")) {
            mustBeTrue(ph.addOutgoingSmsRestriction(getS("pattern")));
        } else if ( is("allowCallerIDDisplay")) {
            // Allow flags come from the boolean "allow" argument; for example allowIncomingSms
            // with allow false passes false to Knox and hands its boolean result to mustBeTrue.
            mustBeTrue(ph.allowCallerIDDisplay(getB("allow")));
        } else if ( is("allowCopyContactToSim")) {
            mustBeTrue(ph.allowCopyContactToSim(getB("allow")));
        } else if ( is("allowIncomingMms")) {
            mustBeTrue(ph.allowIncomingMms(getB("allow")));
        } else if ( is("allowIncomingSms")) {
            mustBeTrue(ph.allowIncomingSms(getB("allow")));
        } else if ( is("allowOutgoingMms")) {
            mustBeTrue(ph.allowOutgoingMms(getB("allow")));
        } else if ( is("allowOutgoingSms")) {
            mustBeTrue(ph.allowOutgoingSms(getB("allow")));
        } else if ( is("allowWapPush")) {
            mustBeTrue(ph.allowWapPush(getB("allow")));
        } else if ( is("blockMmsWithStorage")) {
            // The block calls read their flag from the "block" key, not "allow".
            mustBeTrue(ph.blockMmsWithStorage(getB("block")));
        } else if ( is("blockSmsWithStorage")) {
            mustBeTrue(ph.blockSmsWithStorage(getB("block")));
        } else if ( is("changeSimPinCode")) {
            // The SIM PIN operations get an int status from Knox rather than a boolean, so their
            // results go through mustBePositive. changeSimPinCode reads two strings,
            // currentPinCode then newPinCode, in that order.
            mustBePositive(ph.changeSimPinCode(getS("currentPinCode"),getS("newPinCode")));
        } else if ( is("clearStoredBlockedMms")) {
            mustBeTrue(ph.clearStoredBlockedMms());
        } else if ( is("clearStoredBlockedSms")) {
            mustBeTrue(ph.clearStoredBlockedSms());
        } else if ( is("disableSimPinLock")) {
            mustBePositive(ph.disableSimPinLock(getS("pinCode")));
        } else if ( is("enableLimitNumberOfCalls")) {
            // These enable calls read their flag from the "status" key, so a request that sends
            // "allow" or "enable" here does not supply it.
            mustBeTrue(ph.enableLimitNumberOfCalls(getB("status")));
        } else if ( is("enableLimitNumberOfSms")) {
            mustBeTrue(ph.enableLimitNumberOfSms(getB("status")));
        } else if ( is("enableSimPinLock")) {
            mustBePositive(ph.enableSimPinLock(getS("pinCode")));
        } else if ( is("removeIncomingCallExceptionPattern")) {
            // The remove calls take no request arguments, so any pattern sent with them is not
            // read.
            mustBeTrue(ph.removeIncomingCallExceptionPattern());
        } else if ( is("removeIncomingCallRestriction")) {
            mustBeTrue(ph.removeIncomingCallRestriction());
        } else if ( is("removeIncomingSmsExceptionPattern")) {
            mustBeTrue(ph.removeIncomingSmsExceptionPattern());
        } else if ( is("removeIncomingSmsRestriction")) {
            mustBeTrue(ph.removeIncomingSmsRestriction());
        } else if ( is("removeOutgoingCallExceptionPattern")) {
            mustBeTrue(ph.removeOutgoingCallExceptionPattern());
        } else if ( is("removeOutgoingCallRestriction")) {
            mustBeTrue(ph.removeOutgoingCallRestriction());
        } else if ( is("removeOutgoingSmsExceptionPattern")) {
            mustBeTrue(ph.removeOutgoingSmsExceptionPattern());
        } else if ( is("removeOutgoingSmsRestriction")) {
            mustBeTrue(ph.removeOutgoingSmsRestriction());
        } else if ( is("resetCallsCount")) {
            mustBeTrue(ph.resetCallsCount());
        } else if ( is("resetDataCallLimitCounter")) {
            mustBeTrue(ph.resetDataCallLimitCounter());
        } else if ( is("resetSmsCount")) {
            mustBeTrue(ph.resetSmsCount());
        } else if ( is("setDataCallLimitEnabled")) {
            mustBeTrue(ph.setDataCallLimitEnabled(getB("status")));
        } else if ( is("setDisclaimerText")) {
            mustBeTrue(ph.setDisclaimerText(getS("text")));
        } else if ( is("setEmergencyCallOnly")) {
            // setEmergencyCallOnly reads its flag from the "enable" key.
            mustBeTrue(ph.setEmergencyCallOnly(getB("enable")));
        } else if ( is("setIncomingCallExceptionPattern")) {
            mustBeTrue(ph.setIncomingCallExceptionPattern(getS("pattern")));
        } else if ( is("setIncomingCallRestriction")) {
            mustBeTrue(ph.setIncomingCallRestriction(getS("pattern")));
        } else if ( is("setIncomingSmsExceptionPattern")) {
            mustBeTrue(ph.setIncomingSmsExceptionPattern(getS("pattern")));
        } else if ( is("setIncomingSmsRestriction")) {
            mustBeTrue(ph.setIncomingSmsRestriction(getS("pattern")));
        } else if ( is("setLimitOfDataCalls")) {
            // Data call limits are read as longs with getL, while the call and SMS limits below
            // use getI ints. Each passes day, week and month limits in that order; for example
            // limitByDay 5, limitByWeek 20 and limitByMonth 60 become the arguments 5, 20, 60.
            mustBeTrue(ph.setLimitOfDataCalls(getL("limitByDay"),getL("limitByWeek"),getL("limitByMonth")));
        } else if ( is("setLimitOfIncomingCalls")) {
            mustBeTrue(ph.setLimitOfIncomingCalls(getI("limitByDay"),getI("limitByWeek"),getI("limitByMonth")));
        } else if ( is("setLimitOfIncomingSms")) {
            mustBeTrue(ph.setLimitOfIncomingSms(getI("limitByDay"),getI("limitByWeek"),getI("limitByMonth")));
        } else if ( is("setLimitOfOutgoingCalls")) {
            mustBeTrue(ph.setLimitOfOutgoingCalls(getI("limitByDay"),getI("limitByWeek"),getI("limitByMonth")));
        } else if ( is("setLimitOfOutgoingSms")) {
            mustBeTrue(ph.setLimitOfOutgoingSms(getI("limitByDay"),getI("limitByWeek"),getI("limitByMonth")));
        } else if ( is("setOutgoingCallExceptionPattern")) {
            mustBeTrue(ph.setOutgoingCallExceptionPattern(getS("pattern")));
        } else if ( is("setOutgoingCallRestriction")) {
            mustBeTrue(ph.setOutgoingCallRestriction(getS("pattern")));
        } else if ( is("setOutgoingSmsExceptionPattern")) {
            mustBeTrue(ph.setOutgoingSmsExceptionPattern(getS("pattern")));
        } else if ( is("setOutgoingSmsRestriction")) {
            mustBeTrue(ph.setOutgoingSmsRestriction(getS("pattern")));
        } else if ( is("setRCSEnabled")) {
            // setRCSEnabled returns an int, hence mustBePositive, and reads an int "feature" and a
            // boolean "enable".
            mustBePositive(ph.setRCSEnabled(getI("feature"),getB("enable")));
        } else {
            // A function name not matched above is recorded both as an UnknownFunction failure on
            // this call and as an operation-not-supported code on the payload.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(MDMErrorCodes.ERROR_CODE_OPERATION_NOT_SUPPORTED);
        }

        // Returning this hands back the same Call whether or not a branch matched.
        return this;
    }
}
