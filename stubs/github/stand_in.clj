;; Stand-in for the GitHub API, which cannot be reached here: an HTTP server on 127.0.0.1 on a free
;; port holding its state in memory, answering only the calls the project makes: the user, a pull
;; request's issue comments, workflow files under .github/workflows, and the reviews query and
;; update mutation over GraphQL. Requests without the token it was started with get 401.
(ns github.stand-in
  (:require [cheshire.core :as json]
            [clojure.string :as str])
  (:import [com.sun.net.httpserver HttpExchange HttpHandler HttpServer]
           [java.net InetSocketAddress]
           [java.nio.charset StandardCharsets]
           [java.util Base64]))

;; :workflows maps "owner/repo" to {file-name content}, :dir for a directory; :comments and
;; :reviews map ids to maps. Tests and the example put in workflows and reviews.
(def state (atom {}))
(defonce ^:private server (atom nil))

(defn- encode-content
  [^String text]
  (.encodeToString (Base64/getMimeEncoder 60 (.getBytes "\n")) (.getBytes text StandardCharsets/UTF_8)))

(defn- handle
  [base method path body]
  (let [{:keys [login workflows comments reviews]} @state]
    (condp re-find path
      #"^/user$" [200 {:login login}]
      #"^/repos/([^/]+/[^/]+)/issues/(\d+)/comments$"
      :>> (fn [[_ repo n]]
            ;; Any method other than POST lists every matching comment in one response, whereas
            ;; GitHub's REST list is paged, 30 items per page by default.
            (if (= method "POST")
              (let [id (inc (count comments))
                    comment {:id id :url (str base "/repos/" repo "/issues/comments/" id)
                             :body (:body body) :repo repo :number n}]
                (swap! state assoc-in [:comments id] comment)
                [201 comment])
              [200 (filterv #(= [repo n] [(:repo %) (:number %)]) (sort-by :id (vals comments)))]))
      #"^/repos/[^/]+/[^/]+/issues/comments/(\d+)$"
      :>> (fn [[_ id]]
            ;; Any method updates here, and an unknown id creates a comment holding only a body.
            ;; GitHub expects PATCH and answers 404 for an unknown comment.
            (let [id (Long/parseLong id)]
              [200 (get-in (swap! state assoc-in [:comments id :body] (:body body)) [:comments id])]))
      #"^/repos/([^/]+/[^/]+)/contents/\.github/workflows(?:/([^/]+))?$"
      :>> (fn [[_ repo file-name]]
            (let [files (get workflows repo)
                  content (get files file-name)]
              (cond
                (nil? files) [404 {:message "Not Found"}]
                (nil? file-name) [200 (vec (for [[n c] files] {:name n :type (if (= c :dir) "dir" "file")}))]
                (string? content) [200 {:name file-name :type "file" :encoding "base64"
                                        :content (encode-content content)}]
                :else [404 {:message "Not Found"}])))
      #"^/graphql$"
      (let [{:keys [query variables]} body]
        (if (str/includes? query "updatePullRequestReview")
          (do (swap! state assoc-in [:reviews (:id variables) :body] (:body variables))
              [200 {:data {:updatePullRequestReview {:pullRequestReview {:id (:id variables)}}}}])
          ;; Every matching review is returned whatever the query's first: 100 says, while GitHub
          ;; applies that limit.
          (let [{:keys [owner name number login]} variables
                nodes (for [r (sort-by :id (vals reviews))
                            :when (= [(str owner "/" name) number login] [(:repo r) (:number r) (:author r)])]
                        (select-keys r [:id :body]))]
            [200 {:data {:repository {:pullRequest {:reviews {:nodes nodes}}}}}])))
      [404 {:message "Not Found"}])))

(defn start!
  "Starts the stand-in for a token and its account's login, with empty state; returns its base URL."
  [token login]
  (reset! state {:token token :login login :workflows {} :comments {} :reviews {}})
  (let [http (HttpServer/create (InetSocketAddress. "127.0.0.1" 0) 0)
        base (str "http://127.0.0.1:" (.getPort (.getAddress http)))]
    (.createContext http "/" (reify HttpHandler
                               (handle [_ exchange]
                                 (let [^HttpExchange ex exchange
                                       authed? (= (str "Bearer " (:token @state))
                                                  (.getFirst (.getRequestHeaders ex) "Authorization"))
                                       body (json/parse-string (slurp (.getRequestBody ex)) true)
                                       [status resp] (if authed?
                                                       (handle base (.getRequestMethod ex) (.getPath (.getRequestURI ex)) body)
                                                       [401 {:message "Bad credentials"}])
                                       bytes (.getBytes (json/generate-string resp) StandardCharsets/UTF_8)]
                                   (.add (.getResponseHeaders ex) "Content-Type" "application/json")
                                   (.sendResponseHeaders ex status (alength bytes))
                                   (with-open [out (.getResponseBody ex)] (.write out bytes))))))
    (.start http)
    (reset! server http)
    base))

(defn stop!
  []
  (when-let [^HttpServer http @server]
    (.stop http 0)
    (reset! server nil)))
