-- :name delete-analytical-tags-for-account! :! :n
DELETE FROM analytical_tags WHERE account_id = :account_id
