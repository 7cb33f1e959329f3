/*
 * Shared constants: signal and report endpoints, S4 strategy and capital-policy identifiers,
 * order-size fractions and a USDT balance floor.
 */
package cn.privatra.btcexecutor.data

/**
 * Holds two base URLs in one comma-separated string.
 */
const val DEFAULT_SIGNAL_API_BASE_URL =
    "http://203.0.113.10:8788,http://203.0.113.11:8788"

const val S4_30M_STRATEGY_ID = "30m_refined_union_bb1h_all_bb30m_non_us"
const val S4_1H_STRATEGY_ID = "1h_primary_kdj1h_bb30m_union"
const val S4_POLICY_ID = "S4_s2_1h_plus_current_30m_base"
const val S4_POLICY_VERSION = "s4_v1_20260723"
const val S4_CAPITAL_POLICY_ID = "s4_streak_0p8x4_1p1x4"
const val S4_CAPITAL_POLICY_VERSION = "capital_v1_20260723"
const val S4_CAPITAL_CONTRACT_VERSION = 2

const val DEFAULT_ORDER_FRACTION = 0.12

/**
 * Cap for a configured order fraction; the 0.12 default stays below it.
 */
const val MAX_CONFIGURABLE_ORDER_FRACTION = 0.20

const val DEFAULT_HIVE_REPORT_BASE_URL = "https://hive-report.example"

const val DEFAULT_HIVE_REPORT_USER_EMAIL = "reporter@mail.example"

const val BALANCE_REPLENISHMENT_FLOOR_USDT = 1000.0
