/*
 * Integer result codes for billing: negative values are errors, and positive values are the EX_
 * outcome codes. Constants in an interface are implicitly public static final, so implementing
 * classes can use the names unqualified.
 */
package com.ralnevan.android.iab;

public interface RalnevanBillingResultCode
{
    /**
     * The five-digit errors span -10001 to -10061 and are not listed in numeric order; for
     * example, -10014 comes before -10011. A new code must therefore be checked against the whole
     * group for clashes.
     */
    public static final int ERR_BILLING_CLIENT_NOT_READY          = -10001;
    public static final int ERR_BILLING_CLIENT_NULL               = -10002;
    
    public static final int ERR_GET_PURCHASES_MUTEX               = -10014;
    public static final int ERR_GET_PURCHASES_RUN_ASYNC_TASK_QUEUE           = -10015;
    
    public static final int ERR_QUERY_SKU_DETAILS_GOOGLE_RETURNS_ERROR        = -10011;
    public static final int ERR_QUERY_SKU_DETAILS_NO_MATCHING_SKU_FOUND       = -10012;
    public static final int ERR_QUERY_SKU_DETAILS_ERROR                     = -10013;
    
    /**
     * The sequence-entry codes step by ten, from -10031 to -10061, one per sequence name.
     */
    public static final int ERR_ENTER_QUERY_SKU_DETAILS_SEQUENCE  = -10031; 
    public static final int ERR_ENTER_LAUNCH_BILLING_SEQUENCE  = -10041;
    public static final int ERR_ENTER_COIN_PURCHASE_SEQUENCE = -10051;
    public static final int ERR_RALNEVAN_SERVER_VERIFY_RECEIPT = -10061;
    
    /**
     * -10016 lies numerically next to the -1001x codes above, yet it is listed apart from them.
     */
    public static final int ERR_LAUNCH_COIN_PURCHASE_ASYNC_TASK_QUEUE        = -10016;
    
    public static final int ERR_LAUNCH_COIN_PURCHASE_FLOW_1       = -10021;
    public static final int ERR_LAUNCH_COIN_PURCHASE_FLOW_2       = -10022;

    /**
     * The four-digit errors run from -1008 to -1032 with gaps: -1015 to -1021 and -1024 to -1026
     * have no constant here.
     */
    public static final int ERR_RALNEVAN_BAD_RESPONSE               = -1008;
    public static final int ERR_RALNEVAN_SERVER_ERROR               = -1009;
    public static final int ERR_RALNEVAN_INVALID_SIGNATURE          = -1010;
    public static final int ERR_RALNEVAN_IN_OTHER_SEQUENCE          = -1011;
    public static final int ERR_RALNEVAN_IAB_NOT_SUPPORTED          = -1012;
    public static final int ERR_RALNEVAN_UNKNOWN_ERROR              = -1013;
    
    public static final int ERR_UNKNOWN_ERROR                     = -1014;
    public static final int ERR_INVALID_RECEIPT                   = -1022;
    
    public static final int ERR_FAILED_TO_SHOW_RETRY_DIALOG                  = -1023;    
    public static final int ERR_PENDING_PURCHASE_TRANSACTION_NEED_TO_BE_COMPLETED         = -1027;
    public static final int ERR_FAILED_TO_RUN_ASYNC_TASK_QUEUE                = -1028;
    public static final int ERR_RECEIVED_UNSPECIFIED_STATE_PURCHASE         = -1029;
    public static final int ERR_SDK_NOT_INITIALIZED                         = -1030;
    public static final int ERR_WRONG_RALNEVAN_PRODUCT_PRICE                  = -1031;
    public static final int ERR_INVALID_CACHED_PRODUCTID                    = -1032;

    /**
     * The positive codes sit in separate hundreds: 100 to 102, 200, 300 and 301, and 400.
     */
    public static final int EX_ALREADY_PROCESSED                   = 200;
    public static final int EX_ALREADY_PROCESSED_AND_CONSUMED      = 300;
    public static final int EX_ALREADY_PROCESSED_NOT_FINISH        = 301;
    
    public static final int EX_OK_AND_CONSUMED                      = 100;
    public static final int EX_OK_BUT_CONSUME_FAILED                = 101;
    public static final int EX_OK_NOT_FINISH                        = 102;
    
    public static final int EX_OK_ITEM_NOT_OWNED                   = 400;
}
