;; Checks that api-scopes gives three base scopes, and appends the two REST API scopes only when
;; passed true.
(ns ixravan.features.api.scopes-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.features.api.scopes :as scopes]))

(deftest api-scopes-with-and-without-rest-api
  (is (= ["mcpapi.read" "mcpapi.write" "cli.access"] (scopes/api-scopes false)))
  (is (= ["mcpapi.read" "mcpapi.write" "cli.access" "restapi.read" "restapi.write"]
         (scopes/api-scopes true))))
