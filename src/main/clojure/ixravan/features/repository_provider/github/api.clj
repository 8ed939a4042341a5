;; Requests to the GitHub API for an authed client, a map of the API's base URL and a token:
;; {:api-url "https://api.github.com" :token "..."}. Reviews are read and changed through GitHub's
;; GraphQL endpoint, since the REST path of a review needs owner, repository and number.
(ns ixravan.features.repository-provider.github.api
  (:require [clj-http.client :as http]))

;; Options are merged last and shallowly, so any key in opts replaces its default. A :headers entry
;; replaces the whole map, Authorization included. clj-http throws on an unexpected status unless
;; opts turn that off.
(defn api-request*
  "One request; url is a path relative to :api-url or an absolute URL. Returns the whole response."
  [{:keys [api-url token]} method url opts]
  (http/request (merge {:method method
                        :url (if (re-find #"^https?://" url) url (str api-url url))
                        :headers {"Authorization" (str "Bearer " token)}
                        :content-type :json
                        :accept :json
                        :as :json}
                       opts)))

;; Only the body is returned, already parsed from JSON into keyword keys because of :as :json.
(defn api-request
  [authed-client method url opts]
  (:body (api-request* authed-client method url opts)))

(defn get-my-login
  [authed-client]
  (:login (api-request authed-client :get "/user" {})))

(defn- graphql
  [authed-client query variables]
  ;; With :content-type :json, the form params go out as a JSON body holding query and variables.
  (let [{:keys [data errors]} (api-request authed-client :post "/graphql"
                                           {:form-params {:query query :variables variables}})]
    ;; GraphQL can answer with status 200 and still carry errors. Throwing here means partial data
    ;; is never returned.
    (when errors
      (throw (ex-info "GitHub GraphQL error" {:errors errors})))
    data))

(defn get-reviews
  "The reviews written by login on the pull request of that API URL, each with :id and :body."
  [authed-client pull-request-url login]
  ;; A URL that does not end in /repos/owner/repo/pulls/number leaves number nil, and
  ;; Long/parseLong then throws NumberFormatException.
  (let [[_ owner repo number] (re-find #"/repos/([^/]+)/([^/]+)/pulls/(\d+)$" pull-request-url)]
    (-> (graphql authed-client
                 ;; first: 100 fetches at most 100 reviews, with no further pages.
                 (str "query($owner: String!, $name: String!, $number: Int!, $login: String!) {"
                      " repository(owner: $owner, name: $name) { pullRequest(number: $number) {"
                      " reviews(first: 100, author: $login) { nodes { id body } } } } }")
                 {:owner owner :name repo :number (Long/parseLong number) :login login})
        ;; Gives nil when the response lacks any step of this path.
        (get-in [:repository :pullRequest :reviews :nodes]))))

(defn update-review-body
  [authed-client review-id body]
  (graphql authed-client
           (str "mutation($id: ID!, $body: String!) {"
                " updatePullRequestReview(input: {pullRequestReviewId: $id, body: $body})"
                " { pullRequestReview { id } } }")
           {:id review-id :body body}))
