;; Tests the GitHub pull-request functions over HTTP against the local server from github/start!. A
;; fixture starts that server fresh for each test and stops it afterwards. The fixture binds
;; *client* to a token that matches the server's, so calls succeed unless a test swaps the token.
;; Tests seed workflows and reviews straight into github/state, then read github/state back to
;; check what was posted or rewritten.
(ns ixravan.features.repository-provider.github.pull-request-api-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [github.stand-in :as github]
            [ixravan.features.delta.result.pr-refactoring-agent :refer [PRRefactoringAgent has-refactoring-agent-workflow?]]
            [ixravan.features.repository-provider.github.pull-request-api :as pr]))

(def ^:private pr-url "/repos/acme/app/pulls/5")
;; Dynamic so that the fixture can bind a client pointing at each test's own server port.
(def ^:dynamic *client* nil)

(use-fixtures :each (fn [test]
                      (binding [*client* {:api-url (github/start! "secret" "bot") :token "secret"}]
                        ;; finally stops the server even when a test fails. The next start! resets
                        ;; the state.
                        (try (test) (finally (github/stop!))))))

(defn- strip [body] (str/replace body "<kbd>fix</kbd>" ""))

(deftest pull-request-urls
  (is (= {:owner-login "acme" :repo-slug "app" :pr-id "5"} (pr/parse-pull-request-url pr-url)))
  ;; A trailing slash, or nil, gives nil rather than a partial match.
  (is (nil? (pr/parse-pull-request-url (str pr-url "/"))))
  (is (nil? (pr/parse-pull-request-url nil)))
  (is (= "/repos/acme/app/issues/5/comments" (pr/pull-request-issue-comments-url pr-url))))

(deftest posting-a-comment
  (let [id (pr/post-issue-comment *client* pr-url "hello")]
    (is (= "hello" (get-in @github/state [:comments id :body]))))
  ;; An unparsable URL throws with this message.
  (is (thrown-with-msg? Exception #"Invalid pull request URL" (pr/post-issue-comment *client* "/nope" "x"))))

(defrecord Repository [client pull-request-url]
  PRRefactoringAgent
  (has-refactoring-agent-workflow? [_]
    (pr/repository-has-workflow-ref? client pull-request-url "refactoring-agent.yml")))

(deftest workflow-references
  ;; "old.yml" maps to :dir, so the server lists it as a directory. The only match for
  ;; only-in-notes sits in a .md file, and its nil result shows that file is not searched.
  (swap! github/state assoc :workflows
         {"acme/app" {"build.yml" "jobs: build" "agent.yaml" "uses: ./refactoring-agent.yml"
                      "notes.md" "only-in-notes" "old.yml" :dir}})
  (is (true? (pr/repository-has-workflow-ref? *client* pr-url "refactoring-agent.yml")))
  (is (true? (has-refactoring-agent-workflow? (->Repository *client* pr-url))))
  (is (nil? (pr/repository-has-workflow-ref? *client* pr-url "only-in-notes")))
  ;; A repository with no workflows gets a 404, which yields nil rather than an exception.
  (is (nil? (pr/repository-has-workflow-ref? *client* "/repos/acme/other/pulls/1" "build"))))

(deftest stripping-the-button-from-comments-and-reviews
  (let [bodies ["a <kbd>fix</kbd>" "b <kbd>keep</kbd>" "c fix"]
        ids (mapv #(pr/post-issue-comment *client* pr-url %) bodies)
        stripped (atom [])]
    (pr/remove-fix-code-health-button-from-pr-comments! *client* pr-url #(do (swap! stripped conj %) (strip %)))
    (is (= ["a " "b <kbd>keep</kbd>" "c fix"] (map #(get-in @github/state [:comments % :body]) ids)))
    ;; The third body has no <kbd> tag and never reaches the function. The second body reaches it
    ;; but comes back unchanged.
    (is (= (take 2 bodies) @stripped)))
  (swap! github/state assoc :reviews
         {"R1" {:id "R1" :repo "acme/app" :number 5 :author "bot" :body "r <kbd>fix</kbd>"}
          "R2" {:id "R2" :repo "acme/app" :number 5 :author "someone" :body "s <kbd>fix</kbd>"}})
  (pr/remove-fix-code-health-button-from-reviews! *client* pr-url strip)
  ;; Only R1 changes, because its author is the client's login, "bot".
  (is (= ["r " "s <kbd>fix</kbd>"] (map #(get-in @github/state [:reviews % :body]) ["R1" "R2"]))))

(deftest a-wrong-token
  (let [client (assoc *client* :token "wrong")]
    (swap! github/state assoc-in [:workflows "acme/app"] {"build.yml" "x"})
    ;; Posted with the valid client, so comment 1 exists for the failing removals to leave
    ;; untouched.
    (pr/post-issue-comment *client* pr-url "<kbd>fix</kbd>")
    (testing "listing workflow files throws the HTTP error with its status"
      (is (= {:provider :github :status 401 :owner-login "acme" :repo-slug "app"}
             (try (pr/repository-has-workflow-ref? client pr-url "x")
                  (catch clojure.lang.ExceptionInfo e (ex-data e))))))
    (testing "the button removals log and swallow the failure"
      (is (nil? (pr/remove-fix-code-health-button-from-pr-comments! client pr-url strip)))
      (is (nil? (pr/remove-fix-code-health-button-from-reviews! client pr-url strip)))
      (is (= "<kbd>fix</kbd>" (get-in @github/state [:comments 1 :body]))))))
