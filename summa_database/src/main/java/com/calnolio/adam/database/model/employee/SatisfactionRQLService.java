/*
 * Serves a REST execute call that reports satisfaction ratings summed over a set of employee
 * forms. execute first requires SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION. It then
 * passes the request's root form and a filter to InterviewFormRQLUtil.collectFormTree. Only when
 * more than two forms come back does writeFactorSummaries run, writing one response row per
 * licensed satisfaction factor with the average rating and the gathered comment lines.
 * checkLicenseModule separately rejects a license without CRM.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee._message._SatisfactionRQLService;
import com.calnolio.adam.database.model.employee.satisfaction.SatisfactionRating;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.SatisfactionFactor;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.num.Decimal2;
import ln.base_data.num.Float64;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.base_util.StringUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

@Persistent
public class SatisfactionRQLService extends DefaultPersistentObject implements LicenseModuleCheckerCapable, Resource,
		DefaultObjectGraphMember {
	private static URIPathSegment pathSegment = URIPathSegment.valueOf("PUP");
	private static int counter = 0;

	public SatisfactionRQLService() {
	}

	public URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Override
	public void checkLicenseModule() {
		// Returns quietly when the CRM license is present; every other case ends in the exception
		// below.
		if (LicenseController.getInstance().getLicense().isCRMEnabled()) {
			return;
		}
		throw new IllegalUserActionException(
				UIText.DE("Ihnen fehlt die Lizenz 'CRM', um Zufriedenheitsbewertungen anzuzeigen!"));
	}

	@Override
	public Resource getParentResource() {
		return ModelRoot.current();
	}

	@Execute
	public void execute(_SatisfactionRQLService.ExecuteRequest request,
			_SatisfactionRQLService.ExecuteResponse response) throws ResourceException {
		final SecurityManager securityManager = SecurityManager.current();
		boolean hasPermission = securityManager.hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);
		if (!hasPermission) {
			throw new IllegalUserActionException(UIText.DE("Sie haben nicht die Berechtigung "
					+ "Zufriedenheitsbewertungen per RQL abzurufen!"));
		}

		// The filter yields null for a form that is not an EmployeeForm, lies before phase TEAM_L,
		// or whose talk type is not a supervisor-rating type; otherwise it yields the form itself.
		// The instanceof test comes first, so both casts to EmployeeForm only run on forms that
		// passed it.
		Set<EmployeeForm> forms = InterviewFormRQLUtil.collectFormTree(
				(AbstractEmployeeForm) request.getRootInterviewForm(), form -> {
					if (!(form instanceof EmployeeForm)) {
						return null;
					}
					if (!form.getPhase().isEqualOrLater(Phase.TEAM_L)) {
						return null;
					}
					if (!((EmployeeForm) form).getTalkType().isRateSuperviserType()) {
						return null;
					}
					return (EmployeeForm) form;
				});

		// At least three forms are required. With two matching forms the request fails with the
		// anonymity message and no row is written.
		if (forms.size() > 2) {
			writeFactorSummaries(forms, response);
		} else {
			throw new IllegalUserActionException(UIText
					.DE("Unterhalb des gewählten Formulars gibt es nicht genug ausgefüllte Formulare, "
							+ "um die Anonymität zu gewährleisten!"));
		}

	}

	private void writeFactorSummaries(Set<EmployeeForm> forms, _SatisfactionRQLService.ExecuteResponse response)
			throws ResourceException {
		for (SatisfactionFactor factor : SatisfactionFactor.values()) {
			// A factor whose category's license module is not among the license's modules gets no
			// row at all.
			if (LicenseController.getInstance().getLicense().getLicenseModules()
					.contains(factor.getCategory().getLicenseModule())) {

				int count = 0;
				int ratingSum = 0;
				List<Text> comments = new ArrayList<>();

				for (EmployeeForm form : forms) {
					SatisfactionRating rating = form.getSatisfactionRating(factor);
					// A missing rating, or one of zero or below, counts toward neither the average
					// nor the comments. For example, ratings 4, 0 and 5 give count 2 and sum 9.
					if (rating != null && rating.getRating() > 0) {
						count++;
						ratingSum += rating.getRating();
						String commentText = PersistentMediaDocument.toMediaDocument(rating.getComment()).getText();
						if (!StringUtil.isEmpty(commentText)) {
							// A multi-line comment becomes one Text entry per line, so the summary
							// keeps each line separately.
							String[] lines = commentText.split("\n");
							for (String line : lines) {
								comments.add(Text.TYPE.convert(VarChar.valueOf(line)));
							}
						}
					}
				}
				response.setSatisfactionCategory(Text.valueOf(factor.name()));
				response.setSatisfactionName(factor.getUIName());
				// The sum is divided as a double so fractions survive: 9 / 2.0 gives 4.5. With no
				// counted rating the average is NIL instead of a division by zero.
				response.setAverageSatisfationRating(count == 0 ? Decimal2.NIL
						: Decimal2.TYPE.convert(Float64.valueOf(ratingSum / (double) count)));
				response.setCommentSummary(comments.isEmpty() ? TextBlock.NIL
						: TextBlock.valueOf(comments.toArray(new Text[comments.size()])));
				// Each write emits the row for this factor; the four setters above replace the
				// writer's values before the next factor.
				response.write();
			}
		}
	}

	public SatisfactionRQLService(LogConstructorElement element) {
		super(element);
	}

	public SatisfactionRQLService(InstanceConstructorElement element) {
		super(element);
	}
}
