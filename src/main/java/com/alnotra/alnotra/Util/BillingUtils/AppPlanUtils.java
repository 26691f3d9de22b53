package com.alnotra.alnotra.Util.BillingUtils;

/**
 * Maps the app plan type from payment/application_plan ("application_plan") to the store's plan
 * id, and tells whether that type still offers the free trial. Only the trial type offers it; every
 * other type, and the "C" that UserDataManager falls back to, counts as trial already used.
 */
public class AppPlanUtils {

    /**
     * The plan type of users who have not used the free trial yet.
     */
    private static final String PLAN_TYPE_FREE_TRIAL = "A";

    private static final String PLAN_ID_FREE_TRIAL = "app_plan_free_trial";
    private static final String PLAN_ID = "app_plan";

    public static String getPlanId(String planType) {
        return PLAN_TYPE_FREE_TRIAL.equals(planType) ? PLAN_ID_FREE_TRIAL : PLAN_ID;
    }

    public static boolean userIsAlreadyUsedFreeTrial(String planType) {
        return !PLAN_TYPE_FREE_TRIAL.equals(planType);
    }
}
