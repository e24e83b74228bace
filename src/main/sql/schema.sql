-- Owners and access rules of the datasets (DatasetOwnerStore, RuleStore); URIs are
-- case-sensitive, and so is the collation. NamedGraphSetDB makes its own tables when missing.
CREATE TABLE IF NOT EXISTS owners (
    webid TEXT NOT NULL,
    dataset TEXT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS rules (
    dataset TEXT NOT NULL,
    rule TEXT NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
