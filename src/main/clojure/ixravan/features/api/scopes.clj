;; Defines scope strings as constants, groups them into vectors, and builds the scope list to offer
;; based on whether the REST API is available.
(ns ^{:doc "Defines the set of API scopes used to gate access by token/credential type.

  A scope describes *how* a request is being made \u2014 i.e. which token type is in use. 
  This is distinct from a privilege (see ixravan.features.api.privileges), which describes *what* a user's role
  permits them to do within the system.

  Every authenticated request must pass two independent checks:
    1. Scope check \u2014 does this token/session grant access to this channel?
    2. Privilege check \u2014 does this user's role permit this operation?

  Scopes are assigned when a token is issued.
  Use `wrap-validate-scope` from ixravan.features.api.auth to enforce them
  at the route level."}
  ixravan.features.api.scopes)

;; Marked const, so callers inline these strings when they compile and must be recompiled if a
;; value changes.
(def ^:const restapi-read "restapi.read")
(def ^:const restapi-write "restapi.write")
(def ^:const cli-access "cli.access")

(def ^:const mcp-api-read "mcpapi.read")
(def ^:const mcp-api-write "mcpapi.write")

(def ^:const mcp-event-tracking "mcp.event-tracking")

(def restapi-scopes [restapi-read restapi-write])

(def restapi-read-scopes [restapi-read])

(def mcp-api-scopes [mcp-api-read mcp-api-write])

;; Any truthy flag appends both REST scopes after the three base scopes, giving five. False or nil
;; gives only the three base scopes.
(defn api-scopes [rest-api-available?]
  (let [base-scopes [mcp-api-read
                     mcp-api-write
                     cli-access]]
    (if rest-api-available?
      (into base-scopes
            restapi-scopes)
      base-scopes)))
