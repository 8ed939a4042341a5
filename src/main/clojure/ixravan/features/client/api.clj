;; Helpers shared by the repository-provider API clients: building request paths and the error
;; raised for an unexpected HTTP status.
(ns ixravan.features.client.api
  (:require [clojure.string :as str]))

(defn to-url
  "Joins the segments with \"/\": (to-url \"/repos\" \"o\" \"r\") gives \"/repos/o/r\"."
  [& segments]
  (str/join "/" segments))

(defn ex-http-error
  "Returns an ex-info for an HTTP error from provider, carrying the status in its data."
  [provider cause status data]
  (ex-info (str "HTTP error from " (name provider) ": status " status)
           (assoc data :provider provider :status status)
           cause))
