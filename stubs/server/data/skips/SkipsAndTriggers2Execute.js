// The skips and triggers that the survey pages run: each rule has a condition on the answers and
// an action (skip to a question, or a trigger). The server copy (version 2); the app ships version 1 and takes
// newer ones with a newer manifest.
var SkipsAndTriggers2Execute = {
	rules: [],
	execute: function (answers) {
		var actions = [];
		for (var i = 0; i < this.rules.length; i++) {
			if (this.rules[i].condition(answers)) {
				actions.push(this.rules[i].action);
			}
		}
		return actions;
	}
};
