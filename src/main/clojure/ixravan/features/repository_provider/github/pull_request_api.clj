;; Works against the GitHub REST API for one pull request, identified by its API URL ending in
;; /repos/owner/repo/pulls/N. Each public function first parses that URL into owner, repository and
;; number. Comments are posted and edited through the issue-comments endpoint. Workflow detection
;; lists YAML files under .github/workflows, downloads each one and searches its decoded text. The
;; two button-removal functions rewrite existing comments or reviews with a caller-supplied strip
;; function, and they log exceptions instead of throwing them.
(ns ^{:doc "GitHub API functions for pull request interactions: comments, workflow detection."} ixravan.features.repository-provider.github.pull-request-api
  (:require [clojure.string :as str]
            [ixravan.features.client.api :as api-client :refer [to-url]]
            [ixravan.features.repository-provider.github.api :as api]
            [taoensso.timbre :as log])
  (:import [java.util Base64]
           [java.nio.charset StandardCharsets]))

(defn parse-pull-request-url
  [pull-request-url]
  ;; The pattern is anchored at the end, so a trailing slash or query string gives nil. Nil input
  ;; is replaced by "" before matching, and pr-id stays a string.
  (when-let [[_ owner-login repo-slug pr-id]
             (re-find #"/repos/([^/]+)/([^/]+)/pulls/(\d+)$" (or pull-request-url ""))]
    {:owner-login owner-login
     :repo-slug repo-slug
     :pr-id pr-id}))

(defn pull-request-issue-comments-url
  [pull-request-url]
  (when-let [{:keys [owner-login repo-slug pr-id]} (parse-pull-request-url pull-request-url)]
    (to-url "/repos" owner-login repo-slug "issues" pr-id "comments")))

(defn post-issue-comment
  [authed-client pull-request-url text]
  ;; Returns the new comment's id. An unparseable URL throws here, where the other functions return
  ;; nil.
  (if-let [comments-url (pull-request-issue-comments-url pull-request-url)]
    (:id (api/api-request authed-client :post comments-url {:form-params {:body text}}))
    (throw (ex-info "Invalid pull request URL"
                    {:pull-request-url pull-request-url}))))

(defn- workflow-yaml-file?
  [{:keys [name type]}]
  (and (= type "file")
       ;; Only entries typed "file" with a .yml or .yaml suffix count, so directories are skipped.
       (some? (re-find #"\.ya?ml$" (or name "")))))

(defn- list-workflow-files
  [authed-client owner-login repo-slug]
  (let [path (to-url "/repos" owner-login repo-slug "contents" ".github" "workflows")
        resp (api/api-request* authed-client :get path {:throw-exceptions false})]
    (case (:status resp)
      200 (filter workflow-yaml-file? (:body resp))
      404 []
      (throw (api-client/ex-http-error :github
                                       (ex-info "Unexpected status when listing workflow files" {})
                                       (:status resp)
                                       {:owner-login owner-login
                                        :repo-slug repo-slug})))))

(defn- file-content
  [authed-client owner-login repo-slug workflow-file-name]
  (let [path (to-url "/repos" owner-login repo-slug "contents" ".github" "workflows" workflow-file-name)
        file-response (api/api-request authed-client :get path {})
        raw-content (:content file-response "")
        ;; GitHub returns the file content base64-encoded with embedded line breaks
        decoded (.decode (Base64/getDecoder)
                         ;; Whitespace is removed first because Java's basic decoder rejects line
                         ;; breaks. A missing :content decodes to an empty string.
                         (.getBytes ^String (str/replace raw-content #"\s" "")
                                    StandardCharsets/UTF_8))]
    (String. ^bytes decoded StandardCharsets/UTF_8)))

(defn repository-has-workflow-ref?
  [authed-client pull-request-url workflow-ref]
  (when-let [{:keys [owner-login repo-slug]} (parse-pull-request-url pull-request-url)]
    ;; Yields true or nil, never false. It also yields nil when the URL cannot be parsed.
    (some true?
          (for [{:keys [name]} (list-workflow-files authed-client owner-login repo-slug)]
            (str/includes? (file-content authed-client owner-login repo-slug name) workflow-ref)))))

(defn remove-fix-code-health-button-from-pr-comments!
  "Lists issue comments on the PR, finds any containing the fix-code-health button,
   and updates them with the button stripped. Logs and swallows errors."
  [authed-client pull-request-url strip-fn]
  (try
    (when-let [comments-url (pull-request-issue-comments-url pull-request-url)]
      (let [comments (api/api-request authed-client :get comments-url {})]
        (doseq [{:keys [url body]} comments]
          ;; Only bodies containing <kbd> reach strip-fn. A PATCH goes to the comment's own url
          ;; only when stripping changed the text.
          (when (and body (re-find #"<kbd>" body))
            (let [stripped (strip-fn body)]
              (when-not (= body stripped)
                (api/api-request authed-client :patch url {:form-params {:body stripped}})))))))
    (catch Exception e
      (log/warn e "Failed to remove fix-code-health button from PR comments"))))

(defn remove-fix-code-health-button-from-reviews!
  "Finds reviews authored by our bot on the PR that contain the fix-code-health button,
   and updates them with the button stripped. Logs and swallows errors."
  [authed-client pull-request-url strip-fn]
  (try
    ;; The authenticated account's login is passed to the review lookup.
    (let [login (api/get-my-login authed-client)
          reviews (api/get-reviews authed-client pull-request-url login)]
      (doseq [{:keys [id body]} reviews]
        (when (and body (re-find #"<kbd>" body))
          (let [stripped (strip-fn body)]
            (when-not (= body stripped)
              (api/update-review-body authed-client id stripped))))))
    (catch Exception e
      (log/warn e "Failed to remove fix-code-health button from PR reviews"))))
