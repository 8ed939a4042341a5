-- :name delete-analytical-areas-for-account! :! :n
DELETE FROM analytical_areas WHERE account_id = :account_id
