;; Defines a one-method protocol that provider-specific types can extend to report whether a
;; repository has the refactoring agent workflow.
(ns ^{:doc "Protocol for provider-agnostic PR refactoring agent workflow detection."} ixravan.features.delta.result.pr-refactoring-agent)

;; Dispatch goes by the type of the object passed as this.
(defprotocol PRRefactoringAgent
  (has-refactoring-agent-workflow? [this]
    "Returns true if the repository has the PR refactoring agent workflow installed."))
